/*
 * Turns a scheduler entity's bean into its API JSON by handing it to the shared SchedulerUtil
 * instance, which does all the rewriting. Unlike some sibling transformers, it does not call the
 * parent's transformEntityJSON first.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.SchedulerUtil;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Scheduler Transformer for JSON values
 *
 */
public class SchedulerTransformer extends EntityTransformer {

    private static Logger logger = Logger.getLogger(SchedulerTransformer.class.getName());

    public SchedulerTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        // The bean is logged before SchedulerUtil runs, so the log entry shows it as it arrived.
        logger.log(Level.INFO, "transformEntityJSON - entityJSON::{0}", entityJSON);
        SchedulerUtil.getInstance().transformEntityJSON(entityJSON);
    }
}
