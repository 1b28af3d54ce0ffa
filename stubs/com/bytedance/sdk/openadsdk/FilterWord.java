// Stand-in for Pangle (com.bytedance.sdk.openadsdk): not the real SDK; plain and local, only the
// members this program calls.
package com.bytedance.sdk.openadsdk;

/** A reason the user may give for disliking an ad. */
public class FilterWord {

    private final String mName;

    FilterWord(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
