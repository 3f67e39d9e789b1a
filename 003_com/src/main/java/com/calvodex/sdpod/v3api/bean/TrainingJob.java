package com.calvodex.sdpod.v3api.bean;

/** A prediction module's training job (AI_TrainingJob): the rows it trains on. */
public class TrainingJob extends EntityBeanObject {

    public static final String ROWS = "rows";

    /** Made by its callers, not through a v3 entity: its id is its "id" key. */
    @Override
    public void setId(long id) {
        put("id", String.valueOf(id));
    }

    public void setRows(Long rows) {
        put(ROWS, rows);
    }
}
