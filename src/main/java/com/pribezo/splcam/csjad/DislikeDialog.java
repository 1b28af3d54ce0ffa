/*
 * A dialog that takes a DislikeInfo: the constructor keeps its filter words and personalization
 * prompt, and onCreate inflates the layout, fills the list with the words' names and wires the
 * list and the prompt text to two callbacks. The callbacks are set through the two setters and are
 * read only at click time, so they may be set before or after the dialog is shown, and a missing
 * one is skipped.
 */
package com.pribezo.splcam.csjad;

import android.content.Context;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.bytedance.sdk.openadsdk.DislikeInfo;
import com.bytedance.sdk.openadsdk.FilterWord;
import com.bytedance.sdk.openadsdk.PersonalizationPrompt;
import com.bytedance.sdk.openadsdk.TTDislikeDialogAbstract;
import com.obroro.decibel.sounddetector.noicedetector.soundmeter.databinding.DlgDislikeCustomBinding;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom dislike dialog: lists the ad's filter words (layout dlg_dislike_custom) and a "why this
 * ad" prompt. Picking a word closes the dialog and reports it.
 */
public class DislikeDialog extends TTDislikeDialogAbstract {

    /**
     * The list rows are built from this list in the same order, so row position i stands for
     * mList.get(i), which the item click relies on.
     */
    private final List<FilterWord> mList;
    private final PersonalizationPrompt mPersonalizationPrompt;
    private OnDislikeItemClick mOnDislikeItemClick;
    private OnPersonalizationPromptClick mOnPersonalizationPromptClick;

    public DislikeDialog(Context context, DislikeInfo dislikeInfo) {
        super(context);
        mList = dislikeInfo.getFilterWords();
        mPersonalizationPrompt = dislikeInfo.getPersonalizationPrompt();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A tap outside closes the dialog without reporting any word.
        setCanceledOnTouchOutside(true);
        DlgDislikeCustomBinding binding = DlgDislikeCustomBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Only the names are shown; the FilterWord objects stay in mList for the click handler.
        List<String> names = new ArrayList<>();
        for (FilterWord word : mList) {
            names.add(word.getName());
        }
        binding.lvDislikeCustom.setAdapter(new ArrayAdapter<>(getContext(),
                android.R.layout.simple_list_item_1, names));
        binding.lvDislikeCustom.setOnItemClickListener((parent, view, position, id) -> {
            // The dialog is dismissed first, so it closes even when no item callback was set.
            dismiss();
            if (mOnDislikeItemClick != null) {
                mOnDislikeItemClick.onItemClick(mList.get(position));
            }
        });
        binding.tvPersonalizePrompt.setOnClickListener(v -> {
            // Unlike a word click, a prompt click leaves the dialog open.
            if (mOnPersonalizationPromptClick != null) {
                mOnPersonalizationPromptClick.onClick(mPersonalizationPrompt);
            }
        });
    }

    public void setOnDislikeItemClick(OnDislikeItemClick onDislikeItemClick) {
        mOnDislikeItemClick = onDislikeItemClick;
    }

    public void setOnPersonalizationPromptClick(OnPersonalizationPromptClick onPersonalizationPromptClick) {
        mOnPersonalizationPromptClick = onPersonalizationPromptClick;
    }

    public interface OnDislikeItemClick {
        void onItemClick(FilterWord filterWord);
    }

    public interface OnPersonalizationPromptClick {
        void onClick(PersonalizationPrompt personalizationPrompt);
    }
}
