/*
 * Command-line entry point for JavaScript generation. It takes a config directory, an output
 * directory and a template file, and initialises entities from the config. It then stores the
 * other two arguments in statics read by JSCodeGenerator and runs generation.
 */
package com.calvodex.sdpod.apitools.codegeneration.js;

import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.logging.Level;
import java.util.logging.Logger;

public class JSFileGenerator {
    private static String templateFile = null;

    private static String outputDir = null;

    private static final Logger LOGGER = Logger.getLogger("JS code Gen");


    public static void main(String[] args) throws Exception {
        // Any argument count other than three logs the usage and returns without generating
        // anything.
        if (args.length != 3) {
            LOGGER.log(Level.SEVERE, "Insufficient arguments provided!");
            LOGGER.log(Level.SEVERE, "Usage: java JSFileGenerator <conf dir> <output dir> <template file>");
            return;
        }
        Entity.initialize(args[0], true, true);
        outputDir = args[1];
        // Both statics are set before JSCodeGenerator is first touched, which is when its STGROUP
        // reads the template file name.
        templateFile = args[2];
        JSCodeGenerator codeGenerator = new JSCodeGenerator();
        codeGenerator.generate();
    }

    public static String getOutputDir() {
        return outputDir;
    }

    public static String getTemplateFileName() {
        return templateFile;
    }
}
