// Stand-in for Pangle (com.bytedance.sdk.openadsdk): not the real SDK; plain and local, only the
// members this program calls.
package com.bytedance.sdk.openadsdk.dislike;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** The list of a custom dislike dialog's reasons. */
public class TTDislikeListView extends ListView {

    public TTDislikeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
