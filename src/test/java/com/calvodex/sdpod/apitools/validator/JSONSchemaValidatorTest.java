/*
 * Validates a folder of entity definitions against the shipped entity schema and checks that only
 * the broken one gets markers. The shipped request.json is copied in as the passing case.
 * broken.json has no name or handler key, and its only field has no name.
 */
package com.calvodex.sdpod.apitools.validator;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

@Tag("own-database")
class JSONSchemaValidatorTest {

	static final String EXAMPLE = "014_apitools/src/main/resources/apitools/";

	@Test
	void marksOnlyTheDefinitionThatFailsTheSchema(@TempDir Path dir) throws Exception {
		Files.copy(Path.of(EXAMPLE + "conf/entity_conf/request.json"), dir.resolve("request.json"));
		Files.writeString(dir.resolve("broken.json"), "{\n  \"entity_name\": \"broken\",\n  \"fields\": [\n    {\"type\": \"string\"}\n  ]\n}\n");
		Path markers = dir.resolve("markers.xml");

		// The arguments are the schema, the folder to scan, "none", "false" and then the markers
		// file, in that order.
		JSONSchemaValidator.main(new String[] {EXAMPLE + "entity-schema.json", dir.toString(), "none", "false", markers.toString()});

		String xml = Files.readString(markers);
		assertTrue(xml.contains("broken.json"), xml);
		assertTrue(xml.contains("fromLine=\"3\" description=\"required key [name] not found\""), xml);
		assertTrue(xml.contains("required key [handler] not found"), xml);
		assertFalse(xml.contains("request.json"), xml);
	}
}
