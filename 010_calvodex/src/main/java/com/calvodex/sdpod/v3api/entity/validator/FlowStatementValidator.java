/*
 * Validates flow statements inside a flow builder. The module and validated fields are exempt from
 * the inherited internal-field check, and a statement whose type is an action statement must carry
 * an action. A missing action is reported through the workflow error helper together with the
 * parent flow builder's statement list, which is read from the current request's navigation info
 * and cast to FlowBuilderBean.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.FlowBuilderBean;
import com.calvodex.sdpod.v3api.bean.FlowStatementBean;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.workflow.util.FlowBuilderUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

public class FlowStatementValidator extends DefaultEntityValidator{
	public FlowStatementValidator(Entity entity) {
		super(entity);
	}
	
	@Override
	protected boolean doInternalFieldCheck(Field field, EntityOperation oper, EntityBeanObject currentBean) throws SDPAPIException {
		// Returning true lets these two fields pass without the inherited check, whatever the
		// operation.
		if(field.getName().equals("module") || field.getName().equals("validated") ) {
			return true;
		}
		return super.doInternalFieldCheck(field, oper, currentBean);
	}
	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		// A null new bean skips the action check but still reaches the inherited preprocessing.
		if(newBean != null)
		{
			boolean isActionStatement = ((FlowStatementBean)newBean).getType().isActionStatement();
			WFActionBean wfActionBean = ((FlowStatementBean)newBean).getAction();
			if(isActionStatement && wfActionBean == null) {
				FlowBuilderUtil.throwWorkFlowError(SDPAPIUtil.getI18NString("action.unavailable"), (FlowStatementBean)newBean, null, null, ((FlowBuilderBean)APIContext.getAPIRequest().navigationInfo.getParentBean()).getStatementList(), APICodes.CodeEnum.WORKFLOW_ERROR.getCode());
			}
		}
		super.validateAndPreProcess(oldBean, newBean);
	}

}
