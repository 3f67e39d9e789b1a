/*
 * Plain stand-in for the canvas library's check of a canvas design against its key definitions file (a JSON
 * object whose keys are the keys a design may use). The library is not rebuilt; this checks the design's own
 * keys against the file, and refuses a design when the file can't be read.
 */
package com.zoho.canvas.process;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;

public class CanvasKeyValidation {

    public static void canvasValidation(JSONObject canvasJson, String keyDefinitionsPath) throws Exception {
        JSONObject definitions = new JSONObject(new String(Files.readAllBytes(Paths.get(keyDefinitionsPath)), StandardCharsets.UTF_8));
        for (String key : canvasJson.keySet()) {
            if (!definitions.has(key)) {
                throw new Exception("Invalid key in the canvas design: " + key);
            }
        }
    }
}
