// Stand-in for the spell checking library org.dts.spell (no registry serves it): a word of a text, with
// where it starts and ends (the index after its last character) in the text.
package org.dts.spell.finder;

public class Word {

    private final String text;
    private final int start;

    public Word(String text, int start) {
        this.text = text;
        this.start = start;
    }

    public String getText() {
        return text;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return start + text.length();
    }
}
