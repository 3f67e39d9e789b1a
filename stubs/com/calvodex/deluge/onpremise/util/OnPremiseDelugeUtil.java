/*
 * Plain stand-in for the engine of the Deluge scripting language, in which custom functions are
 * written. The engine is not part of this program and is not rebuilt: a script is answered as not
 * runnable ("failed", with the reason), so custom functions and the actions that call them report
 * failure instead of running.
 */
package com.calvodex.deluge.onpremise.util;

import org.json.JSONObject;

public class OnPremiseDelugeUtil {

    static final String NO_ENGINE = "Custom functions need the Deluge script engine, which this server does not have";

    /** The script checked and rewritten for running: never, without the engine. */
    public static JSONObject validate(String script) {
        return new JSONObject().put("result", "failed").put("message", NO_ENGINE);
    }

    public static JSONObject execute(Long functionId, String script, JSONObject params) {
        return execute(functionId, script, params, false);
    }

    /** The result of running the function's script (as a callback): failed, without the engine. */
    public static JSONObject execute(Long functionId, String script, JSONObject params, boolean isCallback) {
        return new JSONObject().put("result", "failed").put("message", NO_ENGINE);
    }
}
