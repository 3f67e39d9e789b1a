/*
 * Runs each API-tools command through its main on the example configuration under 014_apitools
 * resources, then checks fragments of the files written into a JUnit temp directory. The code
 * generators take the conf directory, an output directory and a .stg template. SecurityGen takes
 * the output directory first, then the conf directory and the application conf. Generator takes
 * both sets of arguments and writes security and Java output into separate subdirectories. All
 * paths are relative, so the tests must run from the directory that contains 014_apitools.
 */
package com.calvodex.sdpod.apitools;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calvodex.sdpod.apitools.codegeneration.java.JavaFileGenerator;
import com.calvodex.sdpod.apitools.codegeneration.js.JSFileGenerator;
import com.calvodex.sdpod.apitools.codegeneration.proto.ProtoFileGenerator;
import com.calvodex.sdpod.apitools.securitygeneration.SecurityGen;

/**
 * The API tools' commands, each through its main on the shipped example.
 */
class ApiToolsGenerationTest {

	/**
	 * Relative to the working directory; its conf/entity_conf subdirectory holds definitions such
	 * as request.json.
	 */
	static final String EXAMPLE = "014_apitools/src/main/resources/apitools/";
	static final String CONF = EXAMPLE + "conf";
	/**
	 * The application conf that SecurityGen and Generator read in addition to CONF.
	 */
	static final String APP_CONF = CONF + "/api-conf-app.json";

	@Test
	void securityGenWritesTheURLsAndTemplatesOfTheDefinitions(@TempDir Path out) throws Exception {
		// Argument order differs from the code generators: the output directory comes first, then
		// CONF and APP_CONF.
		SecurityGen.main(new String[] {out.toString(), CONF, APP_CONF});

		String urls = Files.readString(out.resolve("security-api.xml"));
		assertTrue(urls.contains("<url path=\"/api/v3/requests\" roles=\"SDAdmin,Requester\" method=\"post\" operation-type=\"CREATE\">"), urls);
		// The Java literal doubles the backslash, so the file itself must contain (\d+) in the
		// close URL's path.
		assertTrue(urls.contains("<url path=\"/api/v3/requests/(\\d+)/(_?)close\" roles=\"SDAdmin\" method=\"put\" operation-type=\"UPDATE\"/>"), urls);
		String templates = Files.readString(out.resolve("security-template-j-r.xml"));
		assertTrue(templates.contains("<key name=\"email_id\" type=\"String\" regex=\"cleartext\" max-len=\"100\"/>"), templates);
	}

	@Test
	void javaFileGeneratorWritesABeanPerEntity(@TempDir Path out) throws Exception {
		JavaFileGenerator.main(new String[] {CONF, out.toString(), EXAMPLE + "templates/java.stg"});

		// Beans are written under their package path, com/calvodex/sdpod/v3api/entitybean, inside
		// the output directory.
		String bean = Files.readString(out.resolve("com/calvodex/sdpod/v3api/entitybean/Request.java"));
		assertTrue(bean.contains("public class Request extends EntityBeanObject"), bean);
		assertTrue(bean.contains("public Requester getRequester()"), bean);
	}

	@Test
	void jsFileGeneratorWritesAScriptPerEntity(@TempDir Path out) throws Exception {
		JSFileGenerator.main(new String[] {CONF, out.toString(), EXAMPLE + "templates/js.stg"});

		String js = Files.readString(out.resolve("Requester.js"));
		assertTrue(js.contains("\"name\": {\"_name\": \"name\", \"type\": \"string\""), js);
		assertTrue(js.contains("\"mandatory\": \"true\""), js);
	}

	@Test
	void protoFileGeneratorWritesFullAndPartialMessages(@TempDir Path out) throws Exception {
		ProtoFileGenerator.main(new String[] {CONF, out.toString(), EXAMPLE + "templates/proto.stg"});

		String proto = Files.readString(out.resolve("RequestProto.proto"));
		assertTrue(proto.contains("import \"RequesterPartialProto.proto\";"), proto);
		// The full message imports the partial message of a related entity and uses it as the
		// field type, here requester as field 4; Request's own partial message carries id as field
		// 1.
		assertTrue(proto.contains("RequesterPartialProto requester = 4;"), proto);
		assertTrue(Files.readString(out.resolve("RequestPartialProto.proto")).contains("int64 id = 1;"));
	}

	@Test
	void generatorRunsSecurityGenThenJavaFileGenerator(@TempDir Path out) throws Exception {
		// Five arguments in this order: CONF, APP_CONF, the Java template, the security output
		// directory, then the Java output directory.
		Generator.main(new String[] {CONF, APP_CONF, EXAMPLE + "templates/java.stg", out.resolve("security").toString(), out.resolve("java").toString()});

		assertTrue(Files.readString(out.resolve("security/security-api.xml")).contains("path=\"/api/v3/requesters\""));
		assertTrue(Files.exists(out.resolve("java/com/calvodex/sdpod/v3api/entitybean/Requester.java")));
	}
}
