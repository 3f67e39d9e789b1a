package com.calvodex.sdpod.v3api.codegen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** BeanGenerator's main, run as its README line runs it: a bean class for each definition with a bean name. */
class BeanGeneratorTest {

    @Test
    void writesACompilableBeanForTheDefinitions(@TempDir Path out) throws Exception {
        // its own JVM: the entity definitions are loaded once per JVM
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                BeanGenerator.class.getName(), "src/test/resources/beangen", out.toString()).inheritIO().start();
        assertEquals(0, p.waitFor());
        Path bean = out.resolve("UrgencyBean.java");
        String source = Files.readString(bean);
        assertTrue(source.contains("public class UrgencyBean extends org.json.JSONObject {"));
        assertTrue(source.contains("public Long getId() { if(has(\"id\")) { return optLong(\"id\"); } return null; }"));
        assertTrue(source.contains("public void setName(String str) { put(\"name\", str); }"));
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", System.getProperty("java.class.path"), "-d", out.toString(), bean.toString()));
        assertTrue(new File(out.toFile(), "com/calvodex/sdpod/v3api/bean/UrgencyBean.class").isFile());
    }
}
