package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

/** The handler of the configuration of a module of a category (EntityCategoryConfig: its current tables), kept in the cache. */
public class EntityCategoryConfigHandler extends CachedEntityHandler {

    public EntityCategoryConfigHandler(Entity entity) {
        super(entity);
    }

    /** The module's configuration in the category, each column under its name in lower case; null when it has none. */
    public EntityBeanObject getEntityCategoryConfigBean(Long categoryId, Long moduleId) throws Exception {
        Row row = getFromCache().getRow("EntityCategoryConfig", new Criteria(Column.getColumn("EntityCategoryConfig", "CATEGORY_ID"), categoryId, 0)
                .and(new Criteria(Column.getColumn("EntityCategoryConfig", "ENTITY_ID"), moduleId, 0)));
        if (row == null) {
            return null;
        }
        EntityBeanObject bean = new EntityBeanObject();
        row.getAsJSON().toMap().forEach((column, value) -> bean.put(column.toLowerCase(), value));
        return bean;
    }
}
