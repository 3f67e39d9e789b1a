/*
 * Command-line entry point. It stores the output directory and template file name in static
 * fields, loads entity definitions from the configuration directory, and runs ProtoCodeGenerator,
 * which reads both fields back.
 */
package com.calvodex.sdpod.apitools.codegeneration.proto;

import com.calvodex.sdpod.v3api.entity.Entity;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProtoFileGenerator 
{
	private static final Logger LOGGER = Logger.getLogger("Proto generator");
	private static String outputDir = null;
	private static String templateFile = null;
	
	public static void main(String[] args) throws Exception
	{
		// Exactly three arguments are required; any other count logs the usage and returns without
		// generating.
		if (args.length != 3)
		{
			LOGGER.log(Level.SEVERE, "Insufficient arguments provided!");
			LOGGER.log(Level.SEVERE, "Usage: java ProtoFileGenerator <conf dir> <output dir> <template file>");			
			return;
		}
		outputDir = args[1];
		templateFile = args[2];
		
		File file = new File(outputDir);
		if (!file.exists() || !file.isDirectory()) {
			new File(outputDir).mkdir();
		}
		Entity.initialize(args[0],true,true);
		
		// ProtoCodeGenerator is first touched here, after templateFile is set, which its static
		// template group needs.
		ProtoCodeGenerator codeGenerator = new ProtoCodeGenerator();
		codeGenerator.generate();
	}
	
	public static String getOutputDir()
	{
		return outputDir;
	}
	
	public static String getTemplateFileName()
	{
		return templateFile;
	}
}
