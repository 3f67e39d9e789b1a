/*
 * Checks the command-line comparer of two builds' security XML, which takes the new and the old
 * build directories and writes SecurityXMLDiff.html into the new one. The fixtures have one URL
 * whose oauthscope and param max-len differ, one URL that exists only in the new build, and one
 * file that exists only in the old build. The test looks for one list entry for each of these.
 */
package com.calvodex.sdpod.apitools.securitygeneration.comparator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

@Tag("own-database")
class SecurityXMLTest {

	/**
	 * Wraps url elements in the root and an authenticated urls block, so each fixture states only
	 * its URLs.
	 */
	static String security(String urls) {
		return "<security><urls authentication=\"required\">" + urls + "</urls></security>";
	}

	@Test
	void writesTheDiffOfTwoBuildsIntoTheNewOne(@TempDir Path dir) throws Exception {
		Path newBuild = Files.createDirectory(dir.resolve("new"));
		Path oldBuild = Files.createDirectory(dir.resolve("old"));
		Files.writeString(newBuild.resolve("security-api.xml"), security(
				"<url path=\"/api/v3/requests\" method=\"get\" roles=\"a,b\" oauthscope=\"x\"><param name=\"input_data\" max-len=\"100\"/></url>"
				+ "<url path=\"/api/v3/requesters\" method=\"get\"/>"));
		// The roles are in reverse order here, but no entry about roles is asserted.
		Files.writeString(oldBuild.resolve("security-api.xml"), security(
				"<url path=\"/api/v3/requests\" method=\"get\" roles=\"b,a\" oauthscope=\"y\"><param name=\"input_data\" max-len=\"50\"/></url>"));
		// This file exists only in the old build, so it is reported under Files Removed.
		Files.writeString(oldBuild.resolve("security-old.xml"), security(""));

		// The new build comes first and the old one second; the report is written into the first.
		SecurityXML.main(new String[] {newBuild.toString(), oldBuild.toString()});

		String html = Files.readString(newBuild.resolve("SecurityXMLDiff.html"));
		assertTrue(html.contains("<li class=\"modified\"><b>Property</b>:oauthscope mismatch in url:/api/v3/requests Value in new build 'x', Value in old build 'y'</li>"), html);
		assertTrue(html.contains("<li class=\"modified\"><b>Property</b>:max-len value mismatch in <b>Param</b>:input_data</li>"), html);
		assertTrue(html.contains("<li class=\"new\"><b>URL</b>:/api/v3/requesters new URL found</li>"), html);
		assertTrue(html.contains("<h5>Files Removed</h5><li>security-old.xml</li>"), html);
	}
}
