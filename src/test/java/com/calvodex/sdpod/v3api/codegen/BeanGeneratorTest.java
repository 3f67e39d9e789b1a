/*
 * Generates beans from the definitions under src/test/resources/beangen, checks the source of
 * UrgencyBean, and compiles it with the JDK's system compiler on the test classpath.
 * ToolProvider.getSystemJavaCompiler answers null on a runtime without a compiler, so this test
 * needs a JDK.
 */
package com.calvodex.sdpod.v3api.codegen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** BeanGenerator's main, as its README line runs it: a bean class for each definition with a bean name. */
class BeanGeneratorTest {

    @Test
    void writesACompilableBeanForTheDefinitions(@TempDir Path out) throws Exception {
        BeanGenerator.main(new String[] {"src/test/resources/beangen", out.toString()});
        Path bean = out.resolve("UrgencyBean.java");
        String source = Files.readString(bean);
        assertTrue(source.contains("public class UrgencyBean extends org.json.JSONObject {"));
        // Because the getter checks has first, an absent id gives null rather than optLong's
        // default of 0.
        assertTrue(source.contains("public Long getId() { if(has(\"id\")) { return optLong(\"id\"); } return null; }"));
        assertTrue(source.contains("public void setName(String str) { put(\"name\", str); }"));
        // An exit code of 0 means the generated file compiled, and its class file then lies under
        // its package path in out.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", System.getProperty("java.class.path"), "-d", out.toString(), bean.toString()));
        assertTrue(Files.isRegularFile(out.resolve("com/calvodex/sdpod/v3api/bean/UrgencyBean.class")));
    }
}
