/*
 * Validates workflow rule groups for the module resolved from the request. Field validation first
 * requires a workflow config for the entity's default type. On add it then requires
 * extended_module when that config filters by extended entities, and on update it rejects any
 * change to extended_module, before delegating to the base validator. validate additionally
 * enforces, on add only, an optional max_group_count from a RuleConfig's API validation JSON. It
 * does so by counting existing groups with a COUNT query restricted to the entity's scope and,
 * when present, to the extended module.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.workflow.config.RuleConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowBaseData;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.util.Map;
import java.util.Optional;

public class WFGroupValidator extends DefaultEntityValidator {

    public WFGroupValidator(Entity entity) {
        super(entity);
    }

    @Override
    public boolean doFieldValidation(Map<String, FieldDiff> diff, final APIRequest apiRequest, final EntityBeanObject currentBean) throws Exception {

        String module = WorkFlowRuleUtil.getWorkFlowBaseData(apiRequest, entity, currentBean).getModuleName();

        // The config is looked up with the default value of the entity's "type" field, not with
        // the type in the bean; the limit check below uses the bean's type.
        Optional<WorkFlowConfig> ruleConfigOpt = WorkFlowRuleUtil.getWorkFlowConfig(module, entity.getFieldByName("type").getDefaultValue());

        if (!ruleConfigOpt.isPresent()) {
            throw new SDPAPIException(4007);
        }

        if (apiRequest.operation == EntityOperation.ADD) {
            // extended_module counts as missing when the caller did not supply it or supplied
            // null.
            if (ruleConfigOpt.get().filterByExtendedEntities() && (!currentBean.isUserGivenField("extended_module") || currentBean.get("extended_module") == null)) {
                throw new SDPAPIException(4012, "extended_module");
            }
        } else if (apiRequest.operation == EntityOperation.UPDATE) {
           if(diff!=null && diff.containsKey("extended_module")){
               throw new SDPAPIException(4009, "extended_module");
           }
        }
        return super.doFieldValidation(diff, apiRequest, currentBean);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        // The group limit runs before the inherited validation, so an add over the limit fails
        // before any base check.
        doRuleGroupValidation(diff,currentBean,apiRequest);
        return super.validate(diff, currentBean, apiRequest);
    }

    private void doRuleGroupValidation(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        if (EntityOperation.ADD.equals(apiRequest.operation)) {
            WorkFlowBaseData workFlowBaseData = WorkFlowRuleUtil.getWorkFlowBaseData(apiRequest, entity, currentBean);
            String module = workFlowBaseData.getModuleName();
            String extended_module = workFlowBaseData.getExtendedModuleName();
            // When an extended module is set, its config replaces the base module's config. The
            // count below still receives both names and narrows by the extended module.
            Optional<WorkFlowConfig> ruleConfigOpt = WorkFlowRuleUtil.getWorkFlowConfig(module, currentBean.optString("type"));
            if(extended_module!=null){
                ruleConfigOpt = WorkFlowRuleUtil.getWorkFlowConfig(extended_module,currentBean.optString("type"));
            }
            if (ruleConfigOpt.isPresent() && ruleConfigOpt.get() instanceof RuleConfig) {
                RuleConfig ruleConf = (RuleConfig) ruleConfigOpt.get();
                if (ruleConf.getAPIValidationJSON() != null && ruleConf.getAPIValidationJSON().has("max_group_count")) {
                    int maxCount = ruleConf.getAPIValidationJSON().getInt("max_group_count");
                    // The new group is counted in advance. With max_group_count 10, ten existing
                    // groups give 11 > 10 and the add is rejected, while nine existing groups
                    // pass.
                    if (getCurrentGroupCount(module, extended_module) + 1 > maxCount) {
                        throw new SDPAPIException("common.limit.message", maxCount, APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(), entity.getName());
                    }
                }
            }
        }
    }

    private int getCurrentGroupCount(String module, String extended_module) throws Exception {
        int groupCount = 0;
        // The query counts identifier values in the identifier's table. The aliased column keeps
        // the identifier column's name, so the count is read back under that name further down.
        SelectQuery query = new SelectQueryImpl(Table.getTable(entity.getIdentifierField().getTableName()));
        Column col = Column.getColumn(entity.getIdentifierField().getTableName(),entity.getIdentifierField().getColumnName()).count();
        col.setColumnName(entity.getIdentifierField().getColumnName());
        col.setTableAlias(entity.getIdentifierField().getTableName());
        query.addSelectColumn(col);

        APIHandler handler = entity.getHandlerInstance();
        ((DefaultEntityHandler)handler).applyEntityScope(query);

        if(extended_module!=null){
            Field extendedModuleField = EntityFields.getFieldByName(entity, "extended_module");
            Long extended_moduleid = WorkFlowRuleUtil.getModuleId(extended_module);
            Criteria extendedModuleCrit = new Criteria(Column.getColumn(extendedModuleField.getTableName(), extendedModuleField.getColumnName()), extended_moduleid, 0);
            Criteria queryCriteria = query.getCriteria();
            // An empty criteria after scoping means the extended-module criterion becomes the only
            // filter.
            if (queryCriteria == null) {
                query.setCriteria(extendedModuleCrit);
            } else {
                query.setCriteria(queryCriteria.and(extendedModuleCrit));
            }
        }

        DataObject obj = DataAccessUtil.getInstance().get(query);
        // If the result holds no row for the table, the count stays 0.
        if(obj.containsTable(entity.getIdentifierField().getTableName())) {
            groupCount = obj.getRow(entity.getIdentifierField().getTableName()).getInt(entity.getIdentifierField().getColumnName());
        }
        return groupCount;
    }
}
