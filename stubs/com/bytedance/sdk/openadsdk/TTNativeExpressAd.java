// Stand-in for Pangle (com.bytedance.sdk.openadsdk): not the real SDK; plain and local, only the
// members this program calls.
// The placeholder ad: a view reading "Ad" with a dislike button "×"; it downloads nothing.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Builds a local express ad whose render posts to the main thread, where makeView sizes a grey box
 * from the slot's accepted width and height in dp times screen density. The listener set by
 * setExpressInteractionListener then gets render success, one show report when the view first
 * attaches, and clicks. The × button opens the custom dislike dialog if one was set, otherwise a
 * list of the DislikeInfo filter words that reports to the dislike callback.
 */
public class TTNativeExpressAd {

    /** TTAdConstant.INTERACTION_TYPE_LANDING_PAGE in the real SDK: not a download ad. */
    private static final int INTERACTION_TYPE_LANDING_PAGE = 3;

    private final Context mContext;
    private final AdSlot mAdSlot;
    private final DislikeInfo mDislikeInfo = new DislikeInfo();
    private ExpressAdInteractionListener mInteractionListener;
    private TTDislikeDialogAbstract mDislikeDialog;
    private Activity mDislikeActivity;
    private TTAdDislike.DislikeInteractionCallback mDislikeCallback;

    TTNativeExpressAd(Context context, AdSlot adSlot) {
        mContext = context;
        mAdSlot = adSlot;
    }

    /** Reports onRenderSuccess on the main thread with a new placeholder view (size in dp). */
    public void render() {
        // Rendering never fails here, so onRenderFail is never called, unlike the real SDK, which
        // reports render failures through it.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mInteractionListener != null) {
                mInteractionListener.onRenderSuccess(makeView(),
                        mAdSlot.mExpressViewAcceptedWidth, mAdSlot.mExpressViewAcceptedHeight);
            }
        });
    }

    private View makeView() {
        float density = mContext.getResources().getDisplayMetrics().density;
        FrameLayout view = new FrameLayout(mContext);
        view.setLayoutParams(new FrameLayout.LayoutParams(
                Math.round(mAdSlot.mExpressViewAcceptedWidth * density),
                Math.round(mAdSlot.mExpressViewAcceptedHeight * density), Gravity.CENTER));
        TextView ad = new TextView(mContext);
        ad.setText("Ad");
        ad.setGravity(Gravity.CENTER);
        ad.setTextColor(Color.BLACK);
        ad.setBackgroundColor(Color.LTGRAY);
        ad.setOnClickListener(v -> {
            if (mInteractionListener != null) {
                mInteractionListener.onAdClicked(view, INTERACTION_TYPE_LANDING_PAGE);
            }
        });
        view.addView(ad, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        TextView dislike = new TextView(mContext);
        dislike.setText("×");
        dislike.setTextColor(Color.DKGRAY);
        dislike.setPadding(Math.round(8 * density), 0, Math.round(8 * density), 0);
        dislike.setOnClickListener(v -> showDislike());
        view.addView(dislike, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        // Shown means attached to a window; reported once.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                if (mInteractionListener != null) {
                    mInteractionListener.onAdShow(v, INTERACTION_TYPE_LANDING_PAGE);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
        return view;
    }

    /** The custom dislike dialog when one is set, otherwise a list of the filter words. */
    private void showDislike() {
        if (mDislikeDialog != null) {
            mDislikeDialog.show();
            return;
        }
        if (mDislikeCallback == null) {
            return;
        }
        List<FilterWord> words = mDislikeInfo.getFilterWords();
        String[] names = new String[words.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = words.get(i).getName();
        }
        AlertDialog dialog = new AlertDialog.Builder(mDislikeActivity)
                .setItems(names, (d, which) -> mDislikeCallback.onSelected(which, names[which], false))
                .setOnCancelListener(d -> mDislikeCallback.onCancel())
                .create();
        dialog.setOnShowListener(d -> mDislikeCallback.onShow());
        dialog.show();
    }

    /** One ad only, so there is nothing to rotate. */
    public void setSlideIntervalTime(int intervalTime) {
    }

    public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
        mInteractionListener = listener;
    }

    public int getInteractionType() {
        return INTERACTION_TYPE_LANDING_PAGE;
    }

    /** The placeholder downloads nothing, so the listener is never called. */
    public void setDownloadListener(TTAppDownloadListener listener) {
    }

    public DislikeInfo getDislikeInfo() {
        return mDislikeInfo;
    }

    public void setDislikeDialog(TTDislikeDialogAbstract dialog) {
        mDislikeDialog = dialog;
    }

    public void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback callback) {
        mDislikeActivity = activity;
        mDislikeCallback = callback;
    }

    public interface ExpressAdInteractionListener {

        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String msg, int code);

        void onRenderSuccess(View view, float width, float height);
    }
}
