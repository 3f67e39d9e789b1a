/*
 * Stand-in for the AI service's run of an agent (task template ZiaAgentExecutionTaskTemplate): the agent's work is done
 * by another program, which this server does not reach, so the run only logs the agent and the record it was handed.
 */
package com.calvodex.servicedesk.sdpai.task;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import java.util.logging.Logger;
import org.json.JSONObject;

public class ZiaAgentExecutionTask implements Task {

    private static final Logger LOGGER = Logger.getLogger(ZiaAgentExecutionTask.class.getName());

    @Override
    public void executeTask(TaskContext context) {
        JSONObject input = (JSONObject) context.getUserObject();
        JSONObject agent = input.getJSONObject("agent_bean");
        LOGGER.info("The AI agent " + agent.optString("name") + " (" + agent.opt("id") + ") was run on " + input.optJSONObject("entityDetails"));
    }

    @Override
    public void stopTask() {
    }
}
