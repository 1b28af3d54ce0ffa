// Stand-in for Pangle (com.bytedance.sdk.openadsdk): not the real SDK; plain and local, only the
// members this program calls.
package com.bytedance.sdk.openadsdk;

import java.util.Collections;
import java.util.List;

/** The placeholder ad's dislike choices: one reason and the "why this ad" prompt. */
public class DislikeInfo {

    private final List<FilterWord> mFilterWords =
            Collections.singletonList(new FilterWord("Not interested"));
    private final PersonalizationPrompt mPersonalizationPrompt = new PersonalizationPrompt();

    DislikeInfo() {
    }

    public List<FilterWord> getFilterWords() {
        return mFilterWords;
    }

    public PersonalizationPrompt getPersonalizationPrompt() {
        return mPersonalizationPrompt;
    }
}
