/*
 * Stand-in for the JDynamiTe template library (cb.jdynamite, not served by Maven Central), which fills
 * the purchase order's print template: variables {NAME}, and dynamic blocks
 * <!-- BEGIN DYNAMIC : NAME --> ... <!-- END DYNAMIC : NAME --> (they may nest) that parseDynElem
 * adds one filled copy of each time it is called; parse fills the whole document.
 */
package cb.jdynamite;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JDynamiTe {

    private static final Pattern BLOCK = Pattern.compile(
            "<!--\\s*BEGIN DYNAMIC\\s*:\\s*(\\w+)\\s*-->(.*?)<!--\\s*END DYNAMIC\\s*:\\s*\\1\\s*-->", Pattern.DOTALL);
    private static final Pattern VARIABLE = Pattern.compile("\\{(#?)(\\w+)\\}");

    private final Map<String, String> variables = new HashMap<>();
    private final Map<String, String> blocks = new LinkedHashMap<>();
    private final Map<String, StringBuilder> filled = new HashMap<>();
    private String document = "";
    private String result;

    /** Reads the template from the file (or, failing that, from the class path). */
    public void setInput(String fileName) throws IOException {
        String text;
        File file = new File(fileName);
        if (file.isFile()) {
            text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } else {
            try (InputStream in = JDynamiTe.class.getClassLoader().getResourceAsStream(fileName.replaceFirst("^/", ""))) {
                if (in == null) {
                    throw new IOException("No template " + fileName);
                }
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        document = split(text);
    }

    /** Keeps each block's text apart and leaves a mark {#NAME} where it stood. */
    private String split(String text) {
        Matcher m = BLOCK.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            blocks.put(m.group(1), split(m.group(2)));
            m.appendReplacement(sb, Matcher.quoteReplacement("{#" + m.group(1) + "}"));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public void setVariable(String name, String value) {
        variables.put(name, value);
    }

    public String getVariable(String name) {
        return variables.get(name);
    }

    /** Adds a copy of the block filled with the present variables (and its inner blocks' copies, which start anew). */
    public void parseDynElem(String name) {
        String block = blocks.get(name);
        if (block == null) {
            return;
        }
        String text = fill(block);
        for (String inner : blocks.keySet()) {
            if (block.contains("{#" + inner + "}")) {
                filled.remove(inner);
            }
        }
        filled.computeIfAbsent(name, k -> new StringBuilder()).append(text);
    }

    /** Fills the whole document. */
    public void parse() {
        result = fill(document);
    }

    private String fill(String text) {
        Matcher m = VARIABLE.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String value;
            if (m.group(1).isEmpty()) {
                value = variables.get(m.group(2));
            } else {
                StringBuilder b = filled.get(m.group(2));
                value = b == null ? "" : b.toString();
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    @Override
    public String toString() {
        return result != null ? result : fill(document);
    }
}
