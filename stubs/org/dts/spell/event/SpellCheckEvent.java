// Stand-in for the spell checking library org.dts.spell (no registry serves it): what a spell check tells
// its listener of: the word at hand and the finder it came from.
package org.dts.spell.event;

import org.dts.spell.finder.StringBuilderWordFinder;
import org.dts.spell.finder.Word;

public class SpellCheckEvent {

    private final StringBuilderWordFinder finder;
    private final Word word;

    public SpellCheckEvent(StringBuilderWordFinder finder, Word word) {
        this.finder = finder;
        this.word = word;
    }

    public Word getCurrentWord() {
        return word;
    }

    public StringBuilderWordFinder getWordFinder() {
        return finder;
    }
}
