package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/** The knowledge base's topics (KB_Topics), each under its parent topic (PARENTID). */
public class TopicUtil {

    private static class ObjectHolder {
        public static TopicUtil instance = new TopicUtil();
    }

    public static TopicUtil getInstance() {
        return ObjectHolder.instance;
    }

    /** Every topic under the topic, at any depth (the topic itself not included). */
    public ArrayList getSubTopicIds(Long topicId) throws Exception {
        ArrayList subTopicIds = new ArrayList();
        ArrayList parents = new ArrayList();
        parents.add(topicId);
        while (!parents.isEmpty()) {
            DataObject children = DataAccessUtil.getInstance().get("KB_Topics", new Criteria(Column.getColumn("KB_Topics", "PARENTID"), parents.toArray(), 8));
            parents = new ArrayList();
            for (Iterator it = children.getRows("KB_Topics"); it.hasNext();) {
                Object id = ((Row) it.next()).get("TOPICID");
                if (!subTopicIds.contains(id)) {
                    subTopicIds.add(id);
                    parents.add(id);
                }
            }
        }
        return subTopicIds;
    }

    /**
     * Removes the topics marked deleted (KB_Topics.ISDELETED) that no solution is filed under any more: their
     * sub-topics go with them (PARENTID cascades).
     */
    public void cleanTrashedTopics() throws Exception {
        DataObject trashed = DataAccessUtil.getInstance().get("KB_Topics", new Criteria(Column.getColumn("KB_Topics", "ISDELETED"), Boolean.TRUE, 0));
        for (Iterator it = trashed.getRows("KB_Topics"); it.hasNext();) {
            Row row = (Row) it.next();
            Object topicId = row.get("TOPICID");
            DataObject solutions = DataAccessUtil.getInstance().get("Solution", new Criteria(Column.getColumn("Solution", "TOPICID"), topicId, 0));
            if (solutions.isEmpty()) {
                com.adventnet.persistence.DataAccess.delete(new Criteria(Column.getColumn("KB_Topics", "TOPICID"), topicId, 0));
            }
        }
    }

    /** The topics not marked deleted, each as {id, name, parent_id (when it has a parent)}, under "topics". */
    public JSONObject getTopicsDetailsAsJSONObj() throws Exception {
        JSONArray topics = new JSONArray();
        DataObject dobj = DataAccessUtil.getInstance().get("KB_Topics", new Criteria(Column.getColumn("KB_Topics", "ISDELETED"), Boolean.FALSE, 0));
        for (Iterator it = dobj.getRows("KB_Topics"); it.hasNext();) {
            Row row = (Row) it.next();
            JSONObject topic = new JSONObject().put("id", row.get("TOPICID")).put("name", row.get("TOPICNAME"));
            if (row.get("PARENTID") != null) {
                topic.put("parent_id", row.get("PARENTID"));
            }
            topics.put(topic);
        }
        return new JSONObject().put("topics", topics);
    }
}
