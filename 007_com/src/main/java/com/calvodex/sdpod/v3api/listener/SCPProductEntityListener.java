/*
 * Adjusts product data after a save, then passes the event to the inherited product listener. On
 * update, a product flagged inactive has its template values removed. On mark-as-deleted, a
 * product still in use is kept, flagged inactive through a transient value and removed from
 * templates. A product not in use has its ComponentDefinition row deleted.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.product.util.SCPProductUtil;
import com.calvodex.sdpod.v3api.bean.ProductBean;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.logging.Logger;

public class SCPProductEntityListener extends ProductEntityListener {
	
	private static Logger logger = Logger.getLogger(SCPMDHApiListener.class.getName());

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		EventType eventType = event.getType();
		if(eventType.equals(EventType.UPDATE)){					
			ProductBean productBean = (ProductBean) event.request.inputData.getCurrentBeanObject();
			if(productBean.getBoolean("inactive")){
				SCPProductUtil.getInstance().removeTemplateValues(productBean.getId());
			}
		} else if(eventType.equals(EventType.MARKED_AS_DELETED)){
			Long productId = (Long)event.request.inputData.getCurrentEntityID();
			SCPProductUtil prdUtil = SCPProductUtil.getInstance();
			// The checks short-circuit, so later usage queries are skipped once one finds a
			// reference.
			if(prdUtil.isProductUsedInAccount(productId) || prdUtil.isProductUsedInWO(productId) || prdUtil.isProductUsedInSWorkOrder(productId)){
				// The product is kept as inactive instead of deleted while any account or work
				// order still refers to it.
				event.request.setTransientValue("inactive",true);							
				SCPProductUtil.getInstance().removeTemplateValues(productId);
			}else{
				Criteria crit = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), productId, 0);
				DataAccessUtil.getInstance().delete(crit);
			}			
		}
		// Runs after the branches above, so the inherited handler sees the transient inactive flag
		// set here.
		super.afterDBEvent(event);
	}
}
