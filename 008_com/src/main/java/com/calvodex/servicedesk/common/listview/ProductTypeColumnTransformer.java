/*
 * Renders the product type name cell of a list view and stores the result as the rendered "VALUE"
 * attribute. In IT helpdesk mode, rows whose component type is the workstation or server type get
 * a localized suffix for their computer group: desktop, laptop, tablet or others. The label text
 * comes from the request's resource bundle. Cells for any other property are given nothing by this
 * method.
 */
package com.calvodex.servicedesk.common.listview;

import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.asset.rule.ComputerGroupAssigner;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHSettings;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ProductTypeColumnTransformer extends SDDefaultTransformer {
	
	private static Logger logger = Logger.getLogger(ProductTypeColumnTransformer.class.getName());
	@Override
	public void renderCell (TransformerContext transCtx) throws Exception {
		HttpServletRequest req = transCtx.getViewContext().getRequest();
		String propName = transCtx.getPropertyName();
		if ("COMPONENTTYPENAME".equals(propName)) {
			((DefaultTransformerContext)transCtx).setDisplayName(transCtx.getPropertyValue().toString());
			Long componentTypeId = (Long) transCtx.getAssociatedPropertyValue("COMPONENTTYPEID");
			if(MDHSettings.getInstance().isITHelpdesk()){
				// Both type ids are looked up on every call from the edited "Workstation" and
				// "Server" product type names.
				Long wsComponentId = AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("Workstation"));
				Long serverComponentId = AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("Server"));
				if (componentTypeId.equals(wsComponentId) || componentTypeId.equals(serverComponentId)) {
					Long computerGroupId = (Long) transCtx.getAssociatedPropertyValue("COMPUTERGROUPID");
					String computerGroup = ComputerGroupAssigner.getComputerGroupBasedOnId(computerGroupId);
					// Example: the name "Workstation" with group "Laptop" shows "Workstation - "
					// plus the laptop bundle string. A group matching none of the four keeps the
					// plain name.
					if ("Desktop".equals(computerGroup)) {
						((DefaultTransformerContext)transCtx).setDisplayName(transCtx.getPropertyValue() + " - "+ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.product.type.workstation.desktop"));
					}
					else if ("Laptop".equals(computerGroup)) {
						((DefaultTransformerContext)transCtx).setDisplayName(transCtx.getPropertyValue() + " - "+ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.product.type.workstation.laptop"));
					}
					else if ("Tablet".equals(computerGroup)) {
						((DefaultTransformerContext)transCtx).setDisplayName(transCtx.getPropertyValue() + " - "+ResourcesUtil.getInstance().getResourceBundle(req).getString("ae.assets.computergroup.tablet"));
					}
					else if ("Others".equals(computerGroup)) {
						((DefaultTransformerContext)transCtx).setDisplayName(transCtx.getPropertyValue() + " - "+ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.inventory.assethome.others"));
					}
				}
			}
			((DefaultTransformerContext)transCtx).getRenderedAttributes().put("VALUE", transCtx.getDisplayName());
		}
	}
}
