/*
 * Command-line entry that runs SecurityGen and then JavaFileGenerator from one argument array;
 * with fewer than five arguments it logs an error and does nothing.
 */
package com.calvodex.sdpod.apitools;

import com.calvodex.sdpod.apitools.codegeneration.java.JavaFileGenerator;
import com.calvodex.sdpod.apitools.securitygeneration.SecurityGen;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Generator
{
	private static final Logger LOGGER = Logger.getLogger(Generator.class.getName());
	
	public static void main ( String[] args ) throws Exception
	{
		if ( args.length < 5 )
		{
			LOGGER.log(Level.SEVERE, "Wrong number of arguments provided");
			return;
		}
		
		String[] securityGenArgs = { args[3], args[0], args[1] };
		SecurityGen.main(securityGenArgs);
		
		// JavaFileGenerator reads these as conf dir, output dir, template and, only with exactly
		// six arguments, the changed entity file.
		String[] codeGenArgs = args.length == 6 ? new String[] {args[1], args[4], args[2], args[5] }: new String[] {args[1], args[4], args[2] };
		JavaFileGenerator.main(codeGenArgs);
	}
}
