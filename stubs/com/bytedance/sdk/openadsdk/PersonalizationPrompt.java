// Stand-in for Pangle (com.bytedance.sdk.openadsdk): not the real SDK; plain and local, only the
// members this program calls.
package com.bytedance.sdk.openadsdk;

/** The "why am I seeing this ad" entry of a dislike dialog. */
public class PersonalizationPrompt {

    PersonalizationPrompt() {
    }
}
