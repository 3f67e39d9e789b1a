package com.calvodex.servicedesk.actionplugin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.actionplugin.executor.ExternalActionExecutorData;
import com.calvodex.servicedesk.utils.CommonUtil;

/**
 * Runs the script of an external action: the command in its file (integration/custom_scripts), with
 * $COMPLETE_V3_JSON_FILE (and $COMPLETE_V3_0_JSON_FILE) standing for the file of the record's complete
 * data. A script that prints a JSON object answers with it; else the answer says whether it ended well,
 * with what it printed. With useScriptTimeout a script is stopped after five minutes.
 */
public class SDPScriptExecutor {

    static final long TIMEOUT_SECONDS = 300;

    public JSONObject execute(ExternalActionExecutorData data) throws Exception {
        String command = CommonUtil.getInstance().getExecutorFileContent(data.scriptName);
        String jsonFile = data.completeJSONFilePath == null ? "" : data.completeJSONFilePath;
        List<String> arguments = new ArrayList<>();
        for (String part : command.split("\\s+")) {
            arguments.add(part.replace("$COMPLETE_V3_JSON_FILE", jsonFile).replace("$COMPLETE_V3_0_JSON_FILE", jsonFile));
        }
        Process process = new ProcessBuilder(arguments).directory(new File(SDDataManager.getInstance().getRootDir())).redirectErrorStream(true).start();
        boolean ended = data.useScriptTimeout ? process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS) : process.waitFor() >= 0;
        if (!ended) {
            process.destroyForcibly();
            return new JSONObject().put("result", "failed").put("message", "The script did not end in " + TIMEOUT_SECONDS + " seconds");
        }
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (output.startsWith("{")) {
            try {
                return new JSONObject(output);
            } catch (Exception notJson) {
                // answered as text below
            }
        }
        return new JSONObject().put("result", process.exitValue() == 0 ? "success" : "failed").put("message", output);
    }
}
