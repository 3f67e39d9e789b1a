// Stand-in for the spell checking library org.dts.spell (no registry serves it): a dictionary, which knows
// its words and suggests words for one it does not know.
package org.dts.spell.dictionary;

import java.util.List;

public interface SpellDictionary {

    boolean isCorrect(String word);

    List<String> getSuggestions(String word);
}
