// Stand-in for the spell checking library org.dts.spell (no registry serves it): checks the words of a text
// against a dictionary and tells the listener of each one that the dictionary does not know.
package org.dts.spell;

import org.dts.spell.dictionary.SpellDictionary;
import org.dts.spell.event.SpellCheckEvent;
import org.dts.spell.event.SpellCheckListener;
import org.dts.spell.finder.StringBuilderWordFinder;
import org.dts.spell.finder.Word;

public class SpellChecker {

    private final SpellDictionary dictionary;
    private boolean caseSensitive = true;

    public SpellChecker(SpellDictionary dictionary) {
        this.dictionary = dictionary;
    }

    /** Whether a word must be in the dictionary as it is written, or may be there in lower case. */
    public void setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    /** Whether every word of the text is spelled right. */
    public boolean check(StringBuilderWordFinder finder, SpellCheckListener listener) {
        boolean correct = true;
        listener.beginChecking(new SpellCheckEvent(finder, null));
        for (Word word : finder.getWords()) {
            String text = word.getText();
            if (!dictionary.isCorrect(text) && (caseSensitive || !dictionary.isCorrect(text.toLowerCase()))) {
                correct = false;
                listener.spellingError(new SpellCheckEvent(finder, word));
            }
        }
        listener.endChecking(new SpellCheckEvent(finder, null));
        return correct;
    }
}
