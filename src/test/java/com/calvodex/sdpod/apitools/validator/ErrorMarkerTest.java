/*
 * Runs ErrorMarker's main with only an output path, then checks that the written XML holds the
 * violation main adds itself: fromLine 25, type error, with the I18N description.
 */
package com.calvodex.sdpod.apitools.validator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

@Tag("own-database")
class ErrorMarkerTest {

	@Test
	void mainWritesTheMarkerItAdds(@TempDir Path dir) throws Exception {
		Path markers = dir.resolve("markers.xml");

		ErrorMarker.main(new String[] {markers.toString()});

		String xml = Files.readString(markers);
		assertTrue(xml.contains("<violation fromLine=\"25\" description=\"Need to do I18N\" type=\"error\"/>"), xml);
	}
}
