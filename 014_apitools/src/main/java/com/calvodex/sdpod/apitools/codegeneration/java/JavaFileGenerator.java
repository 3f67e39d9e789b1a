/*
 * Command-line driver for bean generation. main stores the output directory, template path and
 * optional changed entity file in static fields, creates the output directory when absent, loads
 * entity definitions from the config directory and runs JavaCodeGenerator, which reads those
 * statics back. Exceptions during the run are printed and main then returns normally.
 */
package com.calvodex.sdpod.apitools.codegeneration.java;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JavaFileGenerator
{
	private static final Logger LOGGER = Logger.getLogger("Java code gen");
	
	public static final String PACKAGE_SEPARATOR = ".";
	
	private static String outputDir;
	private static String templateFile;
	
	/**
	 * An empty value means no changed file, so every bean is regenerated.
	 */
	private static String modifiedFilePath = "";
	
	/**
	 * Both switches are fixed at false; the CRUD one feeds the class template's
	 * isCrudOperationsRequired attribute.
	 */
	private static final boolean IS_PROTO_NEEDED = false;
	private static final boolean IS_CRUD_NEEDED = false;

	public static boolean isProtoSourceNeeded() 
	{
		return IS_PROTO_NEEDED;
	}

	public static boolean isCRUDOperationsRequired() 
	{
		return IS_CRUD_NEEDED;
	}

	public static String getOutputDir() 
	{
		return outputDir;
	}
	
	public static String getTemplateFileName()
	{
		return templateFile;
	}

	public static void main(String[] args) 
	{
		if(args.length < 3)
		{
			LOGGER.log(Level.SEVERE, "Insufficient arguments provided!");
			LOGGER.log(Level.SEVERE, "Usage: java JavaFileGenerator <conf dir> <output dir> <template file> <entity-json-location>");
			
			return;
		}
		
		try
		{
			Logger apiInterfaceLogger = Logger.getLogger(ApiInterfaceUtil.class.getName());
			apiInterfaceLogger.setLevel(Level.WARNING);

			outputDir = args[1];

			templateFile = args[2];
			// The changed file path is taken only when exactly four arguments are given.
			if(args.length == 4) {
				modifiedFilePath = args[3];
			}
				
			File file = new File(outputDir);
			if(!file.exists() || !file.isDirectory())
			{
				new File(outputDir).mkdir();
			}
						
			// Entities must be loaded before JavaCodeGenerator reads Entity.getEntityMap.
			Entity.initialize(args[0], false, true);

			// First use of JavaCodeGenerator here initialises its static template group from the
			// templateFile set above.
			JavaCodeGenerator codeGenerator = new JavaCodeGenerator();
			codeGenerator.generate();

		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}
	
	public static String getImportStringForEntity(JavaEntity javaEntity)
	{
		StringBuilder builder = new StringBuilder();
		// Fully qualified bean name, for example class Ticket gives
		// com.calvodex.sdpod.v3api.entitybean.Ticket.
		return builder.append(javaEntity.packageName).append(".").append(javaEntity.getEntityClassName()).toString();
	}

	public static String getModifiedFilePath() {
		return modifiedFilePath;
	}
}
