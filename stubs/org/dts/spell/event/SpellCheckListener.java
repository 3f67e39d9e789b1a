// Stand-in for the spell checking library org.dts.spell (no registry serves it): what a spell check tells:
// its beginning and end, and each word that is misspelled, wrongly capitalised or repeated.
package org.dts.spell.event;

public interface SpellCheckListener {

    void beginChecking(SpellCheckEvent event);

    void spellingError(SpellCheckEvent event);

    void badCaseError(SpellCheckEvent event);

    void repeatWordError(SpellCheckEvent event);

    void endChecking(SpellCheckEvent event);
}
