// Stand-in for the spell checking library org.dts.spell (no registry serves it): the words of a text, in
// order: runs of letters, with the apostrophes inside them.
package org.dts.spell.finder;

import java.util.ArrayList;
import java.util.List;

public class StringBuilderWordFinder {

    private final StringBuffer text;

    public StringBuilderWordFinder(StringBuffer text) {
        this.text = text;
    }

    public List<Word> getWords() {
        List<Word> words = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            if (!Character.isLetter(text.charAt(i))) {
                i++;
                continue;
            }
            int start = i;
            while (i < text.length() && (Character.isLetter(text.charAt(i))
                    || (text.charAt(i) == '\'' && i + 1 < text.length() && Character.isLetter(text.charAt(i + 1))))) {
                i++;
            }
            words.add(new Word(text.substring(start, i), start));
        }
        return words;
    }
}
