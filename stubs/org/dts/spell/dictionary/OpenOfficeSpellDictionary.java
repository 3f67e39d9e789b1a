// Stand-in for the spell checking library org.dts.spell (no registry serves it): an OpenOffice (Hunspell)
// dictionary, a zip holding the words (<name>.dic: their count, then a word a line with its affix flags after
// a '/') and the affix rules (<name>.aff: SET, the prefix and suffix rules PFX and SFX). Its words are the
// words of the list with the forms their flags' rules make, a prefix and a suffix together where both rules
// allow it. A word it does not know gets the known words one edit away (a letter left out, added, changed,
// or two letters swapped) as suggestions. The constructor's flag (false where the product calls it) changes
// nothing here.
package org.dts.spell.dictionary;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class OpenOfficeSpellDictionary implements SpellDictionary {

    /** An affix rule: what it strips from the word, what it adds, and the condition the word meets. */
    private static class Rule {
        boolean prefix;
        boolean cross;
        String strip;
        String add;
        Pattern condition;
    }

    private final Set<String> words = new HashSet<>();

    public OpenOfficeSpellDictionary(ZipFile zip, boolean flag) throws IOException {
        ZipEntry dic = null;
        ZipEntry aff = null;
        for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
            ZipEntry entry = entries.nextElement();
            if (entry.getName().endsWith(".dic")) {
                dic = entry;
            } else if (entry.getName().endsWith(".aff")) {
                aff = entry;
            }
        }
        if (dic == null) {
            throw new IOException("No word list (.dic) in " + zip.getName());
        }
        Charset charset = StandardCharsets.ISO_8859_1;
        Map<Character, List<Rule>> rules = new HashMap<>();
        if (aff != null) {
            for (String line : lines(zip, aff, StandardCharsets.ISO_8859_1)) {
                String[] t = line.trim().split("\\s+");
                if (t.length >= 2 && "SET".equals(t[0])) {
                    charset = Charset.forName(t[1]);
                }
            }
            Map<Character, Boolean> cross = new HashMap<>();
            for (String line : lines(zip, aff, charset)) {
                String[] t = line.trim().split("\\s+");
                if (t.length < 4 || !("PFX".equals(t[0]) || "SFX".equals(t[0])) || t[1].isEmpty()) {
                    continue;
                }
                char flagChar = t[1].charAt(0);
                if (t.length == 4 && t[3].matches("\\d+") && ("Y".equals(t[2]) || "N".equals(t[2]))) {
                    cross.put(flagChar, "Y".equals(t[2]));
                    continue;
                }
                Rule rule = new Rule();
                rule.prefix = "PFX".equals(t[0]);
                rule.cross = cross.getOrDefault(flagChar, false);
                rule.strip = "0".equals(t[2]) ? "" : t[2];
                String add = t[3].contains("/") ? t[3].substring(0, t[3].indexOf('/')) : t[3];
                rule.add = "0".equals(add) ? "" : add;
                String condition = t.length > 4 ? t[4] : ".";
                rule.condition = Pattern.compile(rule.prefix ? "^" + condition + ".*" : ".*" + condition + "$");
                rules.computeIfAbsent(flagChar, k -> new ArrayList<>()).add(rule);
            }
        }
        List<String> list = lines(zip, dic, charset);
        for (int i = 1; i < list.size(); i++) {
            String line = list.get(i).trim().split("\\s+")[0];
            if (line.isEmpty()) {
                continue;
            }
            int slash = line.indexOf('/');
            String word = slash < 0 ? line : line.substring(0, slash);
            words.add(word);
            if (slash < 0) {
                continue;
            }
            List<Rule> prefixes = new ArrayList<>();
            List<Rule> suffixes = new ArrayList<>();
            for (char flagChar : line.substring(slash + 1).toCharArray()) {
                for (Rule rule : rules.getOrDefault(flagChar, new ArrayList<>())) {
                    (rule.prefix ? prefixes : suffixes).add(rule);
                }
            }
            for (Rule suffix : suffixes) {
                String form = apply(suffix, word);
                if (form != null) {
                    words.add(form);
                    for (Rule prefix : prefixes) {
                        String both = suffix.cross && prefix.cross ? apply(prefix, form) : null;
                        if (both != null) {
                            words.add(both);
                        }
                    }
                }
            }
            for (Rule prefix : prefixes) {
                String form = apply(prefix, word);
                if (form != null) {
                    words.add(form);
                }
            }
        }
    }

    private static List<String> lines(ZipFile zip, ZipEntry entry, Charset charset) throws IOException {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(zip.getInputStream(entry), charset))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                lines.add(line);
            }
        }
        return lines;
    }

    /** The word with the rule applied, null when the word does not meet the rule's condition. */
    private static String apply(Rule rule, String word) {
        if (!rule.condition.matcher(word).matches()) {
            return null;
        }
        if (rule.prefix) {
            return word.startsWith(rule.strip) ? rule.add + word.substring(rule.strip.length()) : null;
        }
        return word.endsWith(rule.strip) ? word.substring(0, word.length() - rule.strip.length()) + rule.add : null;
    }

    @Override
    public boolean isCorrect(String word) {
        return words.contains(word);
    }

    @Override
    public List<String> getSuggestions(String word) {
        Set<String> found = new LinkedHashSet<>();
        String letters = "abcdefghijklmnopqrstuvwxyz";
        for (int i = 0; i <= word.length(); i++) {
            if (i < word.length()) {
                keep(found, word.substring(0, i) + word.substring(i + 1));
            }
            if (i + 1 < word.length()) {
                keep(found, word.substring(0, i) + word.charAt(i + 1) + word.charAt(i) + word.substring(i + 2));
            }
            for (char c : letters.toCharArray()) {
                if (i < word.length()) {
                    keep(found, word.substring(0, i) + c + word.substring(i + 1));
                }
                keep(found, word.substring(0, i) + c + word.substring(i));
            }
        }
        found.remove(word);
        return new ArrayList<>(found);
    }

    private void keep(Set<String> found, String candidate) {
        if (words.contains(candidate)) {
            found.add(candidate);
        }
    }
}
